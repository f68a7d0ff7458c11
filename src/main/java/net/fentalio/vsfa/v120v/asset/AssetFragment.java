/*
 * Shows the current customer's assets in a list and drives each asset's maintenance flow: detail
 * editing, optional photo capture, then a CPR screen whose result is recorded. Asset data comes
 * from the "JML.Asset.Download" request, is saved to three local tables, and is then reloaded into
 * mListAdapterData for InnerAdapter. A click in InnerAdapter records ListViewLastLickPosition and
 * launches a child activity, and onActivityResult routes the result back to that same row by
 * request code. Edited assets, photo records keyed by asset TID and CPR-done asset IDs are kept in
 * fields. They are restored from AssetManager when the view is created and written back to it in
 * onSave.
 */
package net.fentalio.vsfa.v120v.asset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS139_WorkStepEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
public class AssetFragment extends WorkBaseFragment implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AssetFragment.SearchAssetChild> {
    /**
     * Request code for the photo panel; it differs from 100 and 101 so the switch in
     * onForResultByRequestCode can tell the three results apart.
     */
    private static final int COMPLETE_ASSET_PHOTO_REQUEST_CODE = 99;
    /**
     * Photo records per asset TID; a list's size is compared with
     * VSfaConfig.getImageMaxTakeCount() to decide whether an asset still needs photos.
     */
    private Map<String, List<TS78_AssetRevisePicEntity>> mMS184TIDKeyTS78ListMap = new HashMap<>();
    /**
     * Backing list for InnerAdapter, which is built on this same instance, so it is cleared and
     * refilled in place rather than replaced.
     */
    private List<AssetMaintainEntity> mListAdapterData = new ArrayList<>();
    private AssetManager mAssetManager;
    private InnerAdapter mInnerAdapter;
    /**
     * Index into mListAdapterData of the row last clicked; it stays -1 until a click, and results
     * are ignored while it is -1.
     */
    private int ListViewLastLickPosition = -1;
    /**
     * Assets whose values were changed in the detail screen; one is appended for each accepted
     * detail result, so the same asset can appear more than once.
     */
    private List<MS184_AssetEntity> mLoseAssetList = new ArrayList<>();
    /**
     * TIDs of assets that returned RESULT_FIRST_USER from the CPR screen; a TID is removed when
     * that screen is cancelled.
     */
    private List<String> mAssetIDCPRList = new ArrayList<>();
    private SyncDownImageCast mSyncDownBroadCast;
    private MS137_WorkTemplateEntity mMS137_workTemplateEntity;
    private MS139_WorkStepEntity mMS139_workStepEntity;
    /**
     * Set once a response carrying MS184 data has been handled, which stops onPageSelected from
     * requesting again.
     */
    private boolean isHaveDown = false;
    public static final int START_ASSET_CPR_ACTIVIT_FOR_REQUEST_CODE = 100;
    public static final int START_DETAIL_ACTIVIT_FOR_REQUEST_CODE=101;
    /**
     * Requests assets for the current customer without a progress dialog; the response comes back
     * through onAsyncGetInterfaceCompleted on this fragment.
     */
    public void executeAsync() {
        new AsyncGetInterface<>(getContext(),
                "JML.Asset.Download", AssetFragment.this,
                AssetFragment.SearchAssetChild.class)
                .setIsShowDialog(false)
                .addRequestParams("CustomerID", getCustomerID())
                .execute();
    }
    /**
     * MS184, TS75 and RS164 each hold a JSON array string, and every element is parsed into its
     * entity type and saved by the matching DAO. MS184 and TS75 are parsed unconditionally, so a
     * bad value throws to the caller's catch; RS164 is skipped when it is blank.
     */
    private void executeParseJsonObject(SearchAssetChild parsedObj) throws Exception {
        List<MS184_AssetEntity> assetList = new ArrayList<>();
        JSONArray assetArray = new JSONArray(parsedObj.Data.MS184);
        for(int i=0;i<assetArray.length();i++){
            assetList.add(JsonUtils.fromJSONObject(assetArray.getJSONObject(i), MS184_AssetEntity.class));
        }
        new MS184_AssetEntity.DAO(getContext()).save(assetList);
        List<TS75_AssetPicEntity> picList = new ArrayList<>();
        JSONArray picArray = new JSONArray(parsedObj.Data.TS75);
        for (int i = 0; i < picArray.length(); i++) {
            picList.add(JsonUtils.fromJSONObject(picArray.getJSONObject(i), TS75_AssetPicEntity.class));
        }
        new TS75_AssetPicEntity.DAO(getContext()).save(picList);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(parsedObj.Data.RS164)){
            List<RS164_Asset_CustomerEntity> customerList = new ArrayList<>();
            JSONArray customerArray = new JSONArray(parsedObj.Data.RS164);
            for (int i = 0; i < customerArray.length(); i++) {
                customerList.add(JsonUtils.fromJSONObject(customerArray.getJSONObject(i), RS164_Asset_CustomerEntity.class));
            }
            new RS164_Asset_CustomerEntity.DAO(getContext()).save(customerList);
        }

    }
    /**
     * Created lazily, keyed by the work template TID, or by "" when the template is null; restore
     * and onSave share this one instance.
     */
    protected final AssetManager getAssetManager() {
        if (mAssetManager == null) {
            final MS137_WorkTemplateEntity ms137WorkTemplateEntity = getMS137_workTemplateEntity();
            mAssetManager = new AssetManager(ms137WorkTemplateEntity != null ? ms137WorkTemplateEntity.getTID() : "");
        }
        return mAssetManager;
    }

    /**
     * A new photo record gets a random UUID as TID and IsDelete "0"; the caller fills in type,
     * sequence, path and time.
     */
    private TS78_AssetRevisePicEntity getBaseTS78Entity() {
        TS78_AssetRevisePicEntity baseEntity = new TS78_AssetRevisePicEntity();
        baseEntity.setTID(RandomUtils.getRrandomUUID());
        baseEntity.setIsDelete("0");
        return baseEntity;
    }

    /**
     * Parsed once from the fragment arguments and cached for later calls.
     */
    private MS137_WorkTemplateEntity getMS137_workTemplateEntity() {
        if (mMS137_workTemplateEntity == null) {
            mMS137_workTemplateEntity = JsonUtils.fromJson(getArguments().getString("当前工作模版Entity对应的JSON"),MS137_WorkTemplateEntity.class);
        }
        return mMS137_workTemplateEntity;
    }

    private MS139_WorkStepEntity getMS139_workStepEntity() {
        if (mMS139_workStepEntity == null) {
            mMS139_workStepEntity = JsonUtils.fromJson(getArguments().getString(ARGUMENTS_EXTRA_KEY_STR_MS139_ENTITY_JSON),MS139_WorkStepEntity.class);
        }
        return mMS139_workStepEntity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child result, including the photo panel's, is routed through
        // onForResultByRequestCode.
        super.onActivityResult(requestCode, resultCode, data);
        onForResultByRequestCode(requestCode, resultCode, data);
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable SearchAssetChild parsedObj) throws Exception {
        // The toast runs before any check, so it also appears for a null or error response.
        ToastEx.makeTextAndShowLong("更新完毕");
        if (parsedObj == null) {
            return;
        }
        if (parsedObj.isResultHadError()) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), parsedObj.Message);
            return;
        }
        try {
            // A literal "null" string is treated like a missing value. Only real data is saved,
            // and the list is then reloaded from the local query rather than from the parsed
            // objects.
            if(parsedObj.Data.MS184!=null&&!"null".equals(parsedObj.Data.MS184)){
                isHaveDown=true;
                executeParseJsonObject(parsedObj);
                mListAdapterData.clear();
                mListAdapterData.addAll(new AssetMaintainEntity.DAO(getActivity()).getList(getCustomerID()));
                mInnerAdapter.refresh();
            }


        } catch (Exception ex) {
            // Any failure in parsing, saving or reloading is logged and shown; isHaveDown stays
            // true if it was already set.
            LogEx.e("搜索费用接口异常", ex);
            ToastEx.makeTextAndShowLong("数据解析出错:" + ex.getMessage());
        }
    }

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.work_asset, container, false);
        // Restores saved state before the list is filled, so the rows drawn first already see
        // earlier photo records.
        restoreFromLastHistory();
        // Local rows are loaded only for a customer below the current user; otherwise the list
        // starts empty and is filled by the download when the page is selected.
        if (CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID()))
            mListAdapterData.addAll(new AssetMaintainEntity.DAO(getActivity()).getList(getCustomerID()));
        mInnerAdapter = new InnerAdapter(getContext(),mListAdapterData);
        final ListView listView = rootView.findViewById(android.R.id.list);
        listView.setAdapter(mInnerAdapter);
        mSyncDownBroadCast = new SyncDownImageCast();
        // The bottom line and the add button are visible only under the same below-current-user
        // condition.
        getView(R.id.bottomLine).setVisibility(CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())?View.VISIBLE:View.GONE);
        getView(R.id.btnAdd).setVisibility(!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())?View.GONE:View.VISIBLE);
        getView(R.id.btnAdd).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                android.content.Intent intent = new android.content.Intent(requireContext(), WebActivity.class);
                intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/BindAsset/BindAsset.dist/#/",getCustomerID()));
                // Whatever the result code, the callback re-runs executeAsync so that assets bound
                // on the web page are fetched.
                startActivityForResult(intent, (resultCode, data) -> executeAsync());
            }
        });
        return rootView;
    }

    private void onForResultByRequestCode(int requestCode, int resultCode, Intent data) {
        // Every branch acts on the row at ListViewLastLickPosition, so the list must still match
        // the one present at the click.
        if (ListViewLastLickPosition == -1 || mListAdapterData == null) {
            return;
        }
        final MS184_AssetEntity assetEntity = mListAdapterData.get(ListViewLastLickPosition);
        switch (requestCode) {
            case AssetFragment.COMPLETE_ASSET_PHOTO_REQUEST_CODE:
                // With RESULT_OK the photos are stored and the CPR screen opens; any other result
                // opens the CPR screen with no new photos.
                if (Activity.RESULT_OK == resultCode) {
                    onCakePhotoResult(data);
                } else {
                    startAssetCPRNewIntent(assetEntity);
                }
                break;
            case START_ASSET_CPR_ACTIVIT_FOR_REQUEST_CODE:
                // A cancel drops the asset from the CPR list, RESULT_FIRST_USER marks it done, and
                // the list is refreshed in both cases.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (mAssetIDCPRList.contains(assetEntity.getTID())) {
                        mAssetIDCPRList.remove(assetEntity.getTID());
                    }
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    mAssetIDCPRList.add(assetEntity.getTID());
                    Bundle bundle = data.getExtras();
                    String goinScore = bundle.getString("资产得分");
                    // The score key is the work step key followed by the asset TID, and the value
                    // is parsed to a double with a default of 0.0. The host context must be a
                    // WorkStepManagerActivity for the cast to succeed.
                    if (!TextUtils.isEmpty(goinScore)) {
                        ((WorkStepManagerActivity) getContext()).reportScore(getMS139_workStepEntity().getWorkStepKey() + assetEntity.getTID(), Utils.obj2double(goinScore, 0.0D), "asset");
                    }
                }
                mInnerAdapter.refresh();
                break;
            case AssetFragment.START_DETAIL_ACTIVIT_FOR_REQUEST_CODE:
                // Edited values are copied onto the row's own entity, so the list shows them, and
                // the entity is recorded for saving.
                if (Activity.RESULT_OK != resultCode) return;
                String assetJson = data.getExtras().getString("资产信息对应的json");
                if (!TextUtils.isEmpty(assetJson)) {
                    AssetMaintainEntity assetMaintainEntity = JsonUtils.fromJson(assetJson,AssetMaintainEntity.class);
                    assetEntity.setValues(assetMaintainEntity.getValues());
                    mInnerAdapter.refresh();
                    mLoseAssetList.add(assetEntity);
                }
                break;
        }
    }

    /**
     * Turns the photos returned by the panel into photo records for the clicked asset, then opens
     * the CPR screen.
     */
    private void onCakePhotoResult(Intent data) {
        MS184_AssetEntity assetEntity = mListAdapterData.get(ListViewLastLickPosition);
        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
        if (photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty()) {
            return;
        }
        // An existing list is appended to in place; a new list goes into the map only after the
        // loop.
        List<TS78_AssetRevisePicEntity> ts78List = mMS184TIDKeyTS78ListMap.get(assetEntity.getTID());
        if (ts78List == null) {
            ts78List = new ArrayList<>();
        }
        int seq = ts78List.size();
        VSfaConfig.getImageSDFile("").getAbsolutePath();
        for (int i = 0; i < photoPanelArgs.PhotoList.size(); i++) {
            PhotoPanelEntity photoPanelEntity = photoPanelArgs.PhotoList.get(i);
            TS78_AssetRevisePicEntity ts78 = getBaseTS78Entity();
            // The type comes from the running count. For example, with 1 earlier photo and 2 new
            // ones, seq 1 gives "02" and sequence "2", then seq 2 gives "03" and sequence "3".
            if (seq < 1) {
                ts78.setPhotoTypeKey("01");
            } else if (seq == 1) {
                ts78.setPhotoTypeKey("02");
            } else {
                ts78.setPhotoTypeKey("03");
            }
            ts78.setSequence(String.valueOf(++seq));//照片顺序
            ts78.setPhotoURL(photoPanelEntity.getOriginalPath4save());
            ts78.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            ts78List.add(ts78);
        }
        // An existing list was already changed in place, so only a new list needs to be put into
        // the map.
        if (!mMS184TIDKeyTS78ListMap.containsKey(assetEntity.getTID())){
            mMS184TIDKeyTS78ListMap.put(assetEntity.getTID(),ts78List);
        }
        startAssetCPRNewIntent(assetEntity);
    }


    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Downloads only when the network is up, the customer is not below the current user, and
        // no data has been handled yet.
        if (!NetUtils.checkNetworkIsAvailable(getContext())) return;
        if (!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
            if (!isHaveDown)
                executeAsync();
        }
    }

    @Override
    public void onPageUnSelected() {
        // Leaving the page pushes the current state into AssetManager.
        onSave();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only while the fragment is resumed, so image-sync broadcasts
        // refresh the list only in that window.
        LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast, new IntentFilter(SyncServiceDwonCustomerImage.INTENT_FILTER_ACTION_NAME));
    }

    @Override
    public void onSave() {
        // Hands the field lists and map themselves to AssetManager, for the same template TID that
        // restore reads from.
        getAssetManager().setAssetEntity(mLoseAssetList);
        getAssetManager().setAssetPICEntity(mMS184TIDKeyTS78ListMap);
        getAssetManager().setAssetIDCPRList(mAssetIDCPRList);
    }

    /**
     * Lost assets, pictures and CPR IDs are each restored when present.
     */
    private void restoreFromLastHistory() {
        // Appends into the fields without clearing them, so entries already present are kept.
        AssetManager assetManager = getAssetManager();
        List<MS184_AssetEntity> listAssetEntity = assetManager.getLoseAssetEntityList();
        if (listAssetEntity != null && listAssetEntity.size() > 0) {
            mLoseAssetList.addAll(listAssetEntity);
        }
        Map<String, List<TS78_AssetRevisePicEntity>> assetPicList = assetManager.getAssetPicEntityList();
        if (assetPicList != null && assetPicList.size() > 0) {
            mMS184TIDKeyTS78ListMap.putAll(assetPicList);
        }

        List<String> asset = assetManager.getAssetCPRIDCPRList();
        if (asset != null) {
            mAssetIDCPRList.addAll(asset);
        }
    }

    private void startAssetCPRNewIntent(MS184_AssetEntity assetEntity) {
        Intent courseIntent = new Intent(getContext(), AssetCprManagerActivity.class);
        // Passes all of the fragment's arguments plus the asset as JSON; the result comes back
        // under request code 100.
        courseIntent.putExtras(getArguments());
        courseIntent.putExtra("资产对象JSON", JsonUtils.toJson(assetEntity));
        startActivityForResult(courseIntent, START_ASSET_CPR_ACTIVIT_FOR_REQUEST_CODE);
    }


    /**
     * Opens the photo panel for the remaining quota. With a maximum of 3 and takedPhotoCount 1, at
     * most 2 more photos are allowed.
     */
    private void takeAssetPhoto(int takedPhotoCount) {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - takedPhotoCount;//通过此处来控制拍照张数，如果最大为3张，已拍了1张，则本次最多只能允许拍2张
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.mIsNeedAddWaterMark = false;
        // Photos are saved in the parent directory of the image file for the user's "Asset" photo
        // path.
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Asset")).getParentFile().getAbsolutePath();
        PhotoPanelActivity.openPhotoPanel(this, AssetFragment.COMPLETE_ASSET_PHOTO_REQUEST_CODE, photoPanelArgs);
    }

    public class InnerAdapter extends BaseAdapterEx3<AssetMaintainEntity> implements android.view.View.OnClickListener {

        public InnerAdapter(@NonNull Context context, @NonNull List<AssetMaintainEntity> list) {
            super(context, R.layout.work_asset_list_item, list);
        }

        @Override
        public void convertView(ViewHolder holder, AssetMaintainEntity assetMaintainEntity) {
            holder.getTextView(R.id.txvAssetNumber).setText(TextUtils.isEmpty(assetMaintainEntity.getAssetNumber())? TextUtils.getString(R.string.z6063):assetMaintainEntity.getAssetNumber());
            holder.getTextView(R.id.txvAssetBrand).setText(assetMaintainEntity.getBrandTypeName());
            holder.getTextView(R.id.txvAssetType).setText(assetMaintainEntity.getTypeName());
            SyncServiceDwonCustomerImage.setImage(mContext, holder.getImageView(R.id.imgAssetPic), assetMaintainEntity.getPhotoURL());
            View maintainButton = holder.getButton(R.id.btnAssetMaintain);
            // Both clickable views carry the row entity as a tag, which onClick reads back.
            maintainButton.setOnClickListener(new OnNoRepeatClickListener(this));
            maintainButton.setTag(assetMaintainEntity);
            switch (MS184_AssetEntity.AssetStatus.getStatusnum(assetMaintainEntity.getStatusKey())) {
                case to_complete:
                    assetMaintainEntity.isNeedTakePhoto = true;
                    holder.getTextView(R.id.txvAssetStatu).setText(TextUtils.getString(R.string.z2088));
                    if (mMS184TIDKeyTS78ListMap.containsKey(assetMaintainEntity.getTID())
                            && mMS184TIDKeyTS78ListMap.get(assetMaintainEntity.getTID()).size() >= VSfaConfig.getImageMaxTakeCount()) {
                        holder.getTextView(R.id.txvAssetStatu).setVisibility(View.GONE);
                    } else {
                        holder.getTextView(R.id.txvAssetStatu).setVisibility(View.VISIBLE);
                    }
                    break;
                case normal:
                    assetMaintainEntity.isNeedTakePhoto = false;
                    holder.getTextView(R.id.txvAssetStatu).setText("");
                    holder.getTextView(R.id.txvAssetStatu).setVisibility(View.GONE);
                    maintainButton.setVisibility(View.VISIBLE);
                    break;
                case lose:
                    assetMaintainEntity.isNeedTakePhoto = false;
                    holder.getTextView(R.id.txvAssetStatu).setText(TextUtils.getString(R.string.z2079));//已丢失状态
                    holder.getTextView(R.id.txvAssetStatu).setVisibility(View.VISIBLE);
                    maintainButton.setVisibility(View.GONE);
                    break;
            }
            View listItem = holder.getView(R.id.layoutClick);
            listItem.setOnClickListener(new OnNoRepeatClickListener(this));
            listItem.setTag(assetMaintainEntity);
        }

        @Override
        public void onClick(View v) {
            // The position comes from indexOf on the tagged entity. A row click opens the detail
            // screen, where input is required for lost or to_complete assets. The maintain button
            // asks for photos until the maximum is reached and otherwise opens the CPR screen.
            AssetMaintainEntity assetEntity = (AssetMaintainEntity) v.getTag();
            ListViewLastLickPosition = mListAdapterData.indexOf(assetEntity);
            if (v.getId() == R.id.layoutClick) {
                boolean isMustInputDetail = false;
                if (MS184_AssetEntity.AssetStatus.getStatusnum(assetEntity.getStatusKey()) == MS184_AssetEntity.AssetStatus.lose
                        || MS184_AssetEntity.AssetStatus.getStatusnum(assetEntity.getStatusKey()) == MS184_AssetEntity.AssetStatus.to_complete) {
                    isMustInputDetail = true;
                }
                AssetDetailActivity.startDetailIntentActivityForResult(AssetFragment.this, START_DETAIL_ACTIVIT_FOR_REQUEST_CODE, assetEntity.getTID(), isMustInputDetail);
            } else if (v.getId() == R.id.btnAssetMaintain) {
                if (assetEntity.isNeedTakePhoto) {
                    List<TS78_AssetRevisePicEntity> ts78List = mMS184TIDKeyTS78ListMap.get(assetEntity.getTID());
                    if (ts78List != null && ts78List.size() >= VSfaConfig.getImageMaxTakeCount()) {
                        startAssetCPRNewIntent(assetEntity);
                    } else {
                        takeAssetPhoto(ts78List != null ? ts78List.size() : 0);
                    }
                } else {
                    startAssetCPRNewIntent(assetEntity);
                }
            }
        }
    }

    /**
     * Response wrapper whose Data is a SearchAssetPale.
     */
    public static class SearchAssetChild extends AsyncBaseEntity<SearchAssetPale> {
    }

    /**
     * Each field is a JSON array string for one table, parsed in executeParseJsonObject.
     */
    public static class SearchAssetPale {
        public String MS184;
        public String TS75;
        public String RS164;
    }

    /**
     * Refreshes the list when the image-sync broadcast arrives, so newly downloaded asset pictures
     * are shown.
     */
    public class SyncDownImageCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mInnerAdapter.refresh();
        }
    }
}
