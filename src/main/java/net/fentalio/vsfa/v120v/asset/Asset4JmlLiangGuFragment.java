/*
 * Shows the current customer's assets in a pull-to-refresh list, where the user marks each one as
 * in store or lost and attaches evidence photos. A refresh first checks the network, then calls
 * the "JML.Asset.DownloadLG" action for the customer ID. It replaces that customer's local asset
 * rows with the response and reloads the adapter from the local table. Per-asset answers are kept
 * in the state manager, keyed by asset TID, and are written by the row buttons, the photo taker
 * and onActivityResult. While the page is selected, a receiver for synced customer images redraws
 * the rows.
 */
package net.fentalio.vsfa.v120v.asset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.PhotoTakerNoScrollGridView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class Asset4JmlLiangGuFragment extends WorkBaseFragment<Asset4JmlLiangGuManager>
{
    private static final String TAG = "Asset4JmlLiangGu";
    /**
     * Created in onCreateViewEx, so it is still null before the view exists; onActivityResult and
     * the image receiver check for that.
     */
    private InnerAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Only handles request code 3115 with RESULT_OK, a non-null intent and a non-empty photo list.
     * Each row's photo taker stamps the asset TID into the args ID before the photo panel opens,
     * so the result goes to the right asset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 3115) {
            return;//不应该出现其他结果
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;//没有新增加照片
        }
        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
        if (photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty()) {
            return;//没有新增加照片
        }
        String relationObjUniqueId = photoPanelArgs.ID;//ID在这里代表的是资产的TID
        // Copies the returned list so that prepending the stored photos does not change the list
        // held by the args.
        List<PhotoPanelEntity> checkPhotos = new ArrayList<>(photoPanelArgs.PhotoList);
        final List<PhotoPanelEntity> originCheckPhotos = getStateManager().getCheckPhotoList(relationObjUniqueId);
        if (originCheckPhotos != null && originCheckPhotos.size() > 0) {
            // Inserting at index 0 keeps earlier photos first: stored [a, b] plus returned [c]
            // becomes [a, b, c].
            checkPhotos.addAll(0, originCheckPhotos);
        }
        // The merged list is committed to the state manager before the redraw, so rebound rows
        // read the new photos from there.
        getStateManager().setCheckPhotoList(relationObjUniqueId, checkPhotos);
        if (mAdapter != null) {
            mAdapter.refresh();
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.work_asset_jml_lianggu, container, false);
        //----------拍照控件水印配置-begin----------
        PhotoPanelArgs waterMarkArgs = new PhotoPanelArgs();
        // One set of watermark args is built per view and shared by every row's photo taker, so
        // all photos on this page carry the same customer details and distance.
        waterMarkArgs.addWaterMark("03", getCustomerName());  //客户名称
        waterMarkArgs.addWaterMark("04", getCustomerNumber());//客户编号
        waterMarkArgs.addWaterMark("05", getAddress());    //客户地址
        waterMarkArgs.addWaterMark("DISTANCE", getDistance());           //业代与店的直线距离
        //----------拍照控件水印配置-end----------
        mAdapter = new InnerAdapter(this, getStateManager(), waterMarkArgs);
        // Shows the tip text only while the adapter has items; invalidation is handled the same
        // way as a change.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                getView(R.id.txvTips).setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // A pull gesture goes through refresh, so it always reloads from the server rather than
        // only from the local table.
        mSwipeRefreshLayout.setOnRefreshListener(Asset4JmlLiangGuFragment.this::refresh);
        // The empty view takes the list's place when the adapter has no rows.
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        getListView(android.R.id.list).setAdapter(mAdapter);
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
        return root;
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // The receiver is registered before refresh so that images that finish syncing afterwards
        // redraw the rows. Each selection also starts a new server download.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) {
                    mAdapter.refresh();
                }
            }
        });
        refresh();
    }

    @Override
    protected void onPageUnSelected() {
        super.onPageUnSelected();
        // Pairs with the registration in onPageSelected, so the receiver only lives while this
        // page is selected.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
    }

    /**
     * The spinner is started here and stopped by whichever path ends the request: no network,
     * error, or the local reload after success.
     */
    private void refresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        refreshFromServerOnline();
    }
    
    private void refreshFromLocalDB() {
        // Reads the rows back from the local table that refreshFromServerOnline has just
        // rewritten, so the list always shows what is stored locally.
        mAdapter.setOriginalItems(getStateManager().getAssetList(getCustomerID()));
        mAdapter.refresh();
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void refreshFromServerOnline() {
        // With no network the request is not sent; the user sees a short toast and the existing
        // list stays as it was.
        if(!NetUtils.checkNetworkIsAvailable(requireContext())){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1382));
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.Asset.DownloadLG")
                .addRequestParams("CustomerID",this.getCustomerID())
                .setOnError(error -> {
                    // On failure the local rows are not touched; the error text is shown in a
                    // dialog and the spinner is stopped.
                    LogEx.w(TAG, "刷新冰箱资产时出错=", error.getMessage());
                    MessageUtils.showOkMessageBox(requireActivity(),
                            TextUtils.getString(R.string.d1005),
                            error.getMessage());
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                })
                .setOnSuccessBeforePostExecute((response) -> {
                    // With no Data in the response nothing is deleted or saved, so the previous
                    // local rows remain.
                    if (response.Data==null) {
                        LogEx.w(TAG, "刷新冰箱资产时出错=Data == null");
                        ToastEx.makeTextAndShowShort("无法正常刷新,请稍后重试");
                        return;
                    }
                    JML157_AssetEntity.DAO dao = new JML157_AssetEntity.DAO(ActivityTracker.requireContext());
                    // The customer's rows are deleted before the new JSON array is saved, so the
                    // list is replaced rather than merged.
                    dao.deleteAll(this.getCustomerID());
                    dao.saveJSONArray(response.Data.JML157);
                })
                .setOnSuccess((response) -> {
                    // refreshFromLocalDB already stops the spinner; this call does the same thing
                    // again.
                    refreshFromLocalDB();
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                })
                .requestAsyncWithDialog(requireActivity(), ApiResponse.class, TextUtils.getString(R.string.d1005));
    }

    /**
     * Typed response wrapper; its Data payload is ApiResponseData.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{

    }

    public static class ApiResponseData {
        /**
         * JSON array text, passed as is to saveJSONArray.
         */
        public String JML157;
    }

    /**
     * Binds one asset per row and writes each row's answers straight to the state manager, so a
     * rebound row shows what was stored.
     */
    private static class InnerAdapter extends BaseAdapterEx3<JML157_AssetEntity> {

        /**
         * Passed to each photo taker so that photo results come back through this fragment's
         * onActivityResult.
         */
        private final Asset4JmlLiangGuFragment mFragment;
        private final Asset4JmlLiangGuManager mStateManager;
        /**
         * Loaded once when the adapter is built; each row looks up its image URL by the asset's
         * brand type.
         */
        private final Map<String, String> mBrandTypeAndPhotoUrlMap;

        private final PhotoPanelArgs mWaterMarkArgs;

        public InnerAdapter(Asset4JmlLiangGuFragment fragment, Asset4JmlLiangGuManager stateManager, PhotoPanelArgs waterMarkArgs) {
            // Starts with no items; rows arrive through setOriginalItems in refreshFromLocalDB.
            super(fragment.requireContext(), R.layout.work_asset_jml_lianggu_list_item, null);
            mFragment = fragment;
            mStateManager = stateManager;
            mWaterMarkArgs = waterMarkArgs;
            mBrandTypeAndPhotoUrlMap = JML160_AssetBrandPicEntity.DAO.getBrandTypeAndPhotoUrlMap();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull final JML157_AssetEntity entity){

            SyncServiceDwonCustomerImage.setImage(getContext(),
                    (ImageView) holder.getView(R.id.imageView),
                    mBrandTypeAndPhotoUrlMap.get(entity.getBrandType()));

            holder.getTextView(R.id.title).setText(entity.getAssetName() + " - " + entity.getAssetNumber() );
            holder.getTextView(R.id.txvInfo).setText(String.format(
                    "投放时间:%s\n投放人员:%s\n设备型号:%s",
                    entity.getLaunchDate(),entity.getLaunchPerson(),entity.getBrandType()));

            // The required marker is hidden only for lost assets (1); it shows both for in store
            // (0) and for no answer yet (-1).
            holder.getView(R.id.txvRequired).setVisibility(
                    getStateManager().isHadLost(entity.getTID()) == 1 ? View.GONE : View.VISIBLE);

            // Each button is checked only for its own stored value (btn0 for 0, btn1 for 1), so
            // with -1 neither button is checked.
            holder.getCheckedTextView(R.id.btn0).setChecked(getStateManager().isHadLost(entity.getTID()) == 0);
            // The stored value is toggled first, then the other button is set from it. From -1, a
            // click on btn0 checks it, stores 0 and leaves btn1 unchecked. A second click unchecks
            // btn0, stores 1 and checks btn1.
            holder.getCheckedTextView(R.id.btn0).setOnClickListener((v)->{
                holder.getCheckedTextView(R.id.btn0).toggle();
                getStateManager().setIsHadLost(entity.getTID(), !holder.getCheckedTextView(R.id.btn0).isChecked());
                holder.getCheckedTextView(R.id.btn1).setChecked(getStateManager().isHadLost(entity.getTID()) == 1);
                holder.getView(R.id.txvRequired).setVisibility(
                        getStateManager().isHadLost(entity.getTID()) == 1 ? View.GONE : View.VISIBLE);
                LogEx.i(TAG, entity.getAssetNumber(), "用户点击在店按钮,修改后冰箱状态=",
                        holder.getCheckedTextView(R.id.btn1).isChecked() ? TextUtils.getString(R.string.label_jml_asset_lianggu_lost) : "在店");
            });

            holder.getCheckedTextView(R.id.btn1).setChecked(getStateManager().isHadLost(entity.getTID()) == 1);
            // Mirror of btn0, except that the stored value follows btn1's checked state directly:
            // checked stores 1, unchecked stores 0.
            holder.getCheckedTextView(R.id.btn1).setOnClickListener((v)->{
                holder.getCheckedTextView(R.id.btn1).toggle();
                getStateManager().setIsHadLost(entity.getTID(), holder.getCheckedTextView(R.id.btn1).isChecked());
                holder.getCheckedTextView(R.id.btn0).setChecked(getStateManager().isHadLost(entity.getTID()) == 0);
                holder.getView(R.id.txvRequired).setVisibility(
                        getStateManager().isHadLost(entity.getTID()) == 1 ? View.GONE : View.VISIBLE);
                LogEx.i(TAG, entity.getAssetNumber(), "用户点击遗失按钮,修改后冰箱状态=",
                        holder.getCheckedTextView(R.id.btn1).isChecked() ? TextUtils.getString(R.string.label_jml_asset_lianggu_lost) : "在店");
            });

            PhotoTakerNoScrollGridView photoTaker = (PhotoTakerNoScrollGridView) holder.getView(R.id.photo_taker);
            // At most two photos per asset, shown in two columns.
            photoTaker.setNumColumns(2);
            photoTaker.setMaxTakeCount(2);
            //----------拍照控件水印配置-begin----------
            photoTaker.setWaterMarkArgs(mWaterMarkArgs);//通过控件相关设置水印内容
            //----------拍照控件水印配置-end----------

            //拍照结果交由本Fragment的onActivityResult处理
            photoTaker.setAvoidOnActivityResultStarter(mFragment);
            // Stamps the asset TID into the photo panel args so that onActivityResult can store
            // the result under this asset.
            photoTaker.setOnPhotoTakeListener((args)->args.ID = entity.getTID());
            // A deletion replaces the stored list with the taker's remaining list.
            photoTaker.setOnPhotoDeletedListener((list)->getStateManager().setCheckPhotoList(entity.getTID(), list));
            // Restores this asset's photos on every bind, because row views are reused for other
            // assets.
            photoTaker.setTakedPhotoList(getStateManager().getCheckPhotoList(entity.getTID()));
        }

        public Asset4JmlLiangGuManager getStateManager() {
            return mStateManager;
        }
    }
}
