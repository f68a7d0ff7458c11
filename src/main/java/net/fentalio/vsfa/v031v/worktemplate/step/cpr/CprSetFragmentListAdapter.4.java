package net.fentalio.vsfa.v031v.worktemplate.step.cpr;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.listener.OnNoRepeatItemClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduFaceVerifyApi;

public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter
{
    private final CprSetFragment mCprSetFragment;
    private String mLastClickedPickPhotoNodeGuid;
    private boolean isHadBug2PickPhoto;

    /**
     * Builds the photo grid for an item in take-photo mode: taken photos, an optional add cell,
     * and optional leading samples. It also wires clicks to preview, delete, AI, camera or album.
     */
    private void convertView_InitTakePhotoView_WhenTypeIs4None(BaseAdapterEx3.ViewHolder cell, final KpiItemEntity item, final NLevelTreeView.NLevelTreeNode node)
    {
        cell.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
        cell.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        cell.getGridView(android.R.id.list).setNumColumns(3);

        // Work on a copy so the placeholder and sample images added below never end up in the
        // item's own photo list.
        List<PhotoPanelEntity> photos = new ArrayList<>(item.getHadTakedPhotos());
        // An empty PhotoPanelEntity is the "add photo" cell, shown only while under the limit.
        // With a max of 3 and 2 photos taken, the grid holds 3 cells; with 3 taken, no add cell
        // appears.
        if(photos.size()<item.getTakePhotoOnlyOptions().getImageMaxTakeCount())
        {
            photos.add(new PhotoPanelEntity());
        }
        if(WebApi4GetSampleImage.isEnable()){
            List<PhotoPanelEntity> sampleImages = WebApi4GetSampleImage.getSampleImageEntity(mCprSetFragment.getCustomerID(), item.getPhotoTypeKey(),
                    item.getItemName());
            if(sampleImages != null && sampleImages.size() > 0) {
                // Samples go to the front, which shifts every real photo's position. The click
                // handler indexes this same list, so positions still match.
                photos.addAll(0, sampleImages);
            }
        }
        cell.getGridView(android.R.id.list).setAdapter(convertView_InitTakePhotoView_WhenTypeIs4None_getPhotoListAdapter(item, photos));
        cell.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity photo)
            {
                // The sample check comes first so a sample image is only ever previewed, never
                // sent to AI, the pick flow or delete.
                if (WebApi4GetSampleImage.isEnable() && WebApi4GetSampleImage.isSampleImage(photo)) {
                    ShowBigPicActivity.showImage(mContext, photos, position, PhotoPanelEntity::getOriginalPath);
                } else if (AI_OCR_Manager.isEnableAiOcr4AutoScore() && item.getTakePhotoOnlyOptions().isEnableAI()) {
                    // In AI mode an empty path marks a new shot. Otherwise the existing path is
                    // passed along.
                    onAiOcrTakePhotoButtonClick(node, item, TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath()), photo.getOriginalPath());
                } else if (TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath())) {
                    if (item.getTakePhotoOnlyOptions().isEnablePickFromPhotoAlbum()) {
                        onTakeOrPickPhoto();
                    } else {
                        takePhoto();
                    }
                } else {
                    final ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity> onImagePathGetListener = new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>()
                    {
                        @Override
                        public String getImagePath(PhotoPanelEntity item)
                        {
                            return item.getOriginalPath();
                        }
                    };
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList(new String[]{"查看大图", "删除"})),
                                    new OnNoRepeatDialogClickListener()
                                    {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which)
                                        {
                                            switch (which)
                                            {
                                                case 0:
                                                    ShowBigPicActivity.showImage(mContext, photos, position, onImagePathGetListener);
                                                    break;
                                                case 1:
                                                    // The face check runs before removal, while the
                                                    // photo's path is still known to it.
                                                    if(item.getTakePhotoOnlyOptions().isNeedSelfFaceBG()
                                                        && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(photo.getOriginalPath())) {
                                                        BaiduFaceVerifyApi.checkIsNewPhotoSameAsIDCardSCOnlineInBg_whenNewPhotoDeleted(
                                                                mCprSetFragment.getWorkTemplateID(), photo.getOriginalPath());
                                                    }
                                                    // Removal is from the item's list, not the grid
                                                    // copy. refresh() rebuilds the grid, which makes a
                                                    // fresh copy from the item.
                                                    item.getHadTakedPhotos().remove(photo);
                                                    CprSetFragmentListAdapter.this.refresh();
                                                    break;
                                            }
                                        }
                                    }).show();
                }
            }

            private void onTakeOrPickPhoto() {
                MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose),
                        Arrays.asList(new KeyValueEntity("KEY_TAKE_PHOTO", TextUtils.getString(R.string.label_TakePhoto)),
                                new KeyValueEntity("KEY_BY_FILE", TextUtils.getString(R.string.h1414))),
                        null,
                        new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getValue();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity a, @NonNull KeyValueEntity b) {
                                return a.getKey().equals(b.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                                // A null selection falls back to taking a photo.
                                switch (item == null ? "KEY_TAKE_PHOTO" : item.getKey()) {
                                    case "KEY_TAKE_PHOTO":
                                        takePhoto();
                                        break;
                                    case "KEY_BY_FILE":
                                        pickPhoto();
                                        break;
                                }
                            }
                        });
            }

            private void pickPhoto() {
                // Only the album path checks the limit here. The camera path passes the limit to
                // the photo panel as MaxPhotoTakeCount instead.
                if (item.getHadTakedPhotos().size() >= item.getTakePhotoOnlyOptions().getImageMaxTakeCount()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1065),
                            TextUtils.getString(R.string.h1192) + item.getTakePhotoOnlyOptions().getImageMaxTakeCount());
                    return;
                }
                try {
                    // This key matches the PhotoPanelArgs.ID built for camera shots, so the result
                    // for request 778 can be tied back to this node.
                    mLastClickedPickPhotoNodeGuid = mCprSetFragment.getWorkStepUniqueID() + node.getNodeGuid();
                    Intent getContentIntent;
                    // The flag stays set for the life of this adapter. After one
                    // ActivityNotFoundException every later pick uses ACTION_GET_CONTENT instead
                    // of ACTION_PICK. The failing tap itself only shows a toast, so the user has
                    // to tap again to get the fallback chooser.
                    if (isHadBug2PickPhoto) {
                        getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        getContentIntent.setType("image/*");
                    } else {
                        getContentIntent = new Intent(Intent.ACTION_PICK);
                        getContentIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    // EXTRA_ALLOW_MULTIPLE only exists from API 18, so it is added only on those
                    // versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    Intent intent = Intent.createChooser(getContentIntent, "File Browser");
                    mCprSetFragment.startActivityForResult(intent, 778);
                } catch (ActivityNotFoundException ex) {
                    isHadBug2PickPhoto = true;
                    ToastEx.showLong(R.string.info_CanNotFoundGallery);
                }
            }

            private void takePhoto() {
                // 如果设置了需要强制定位拍照又存在定位的配置
                if(CM01_LesseeCM.isEnableTakePhotoForceLocate()
                   && getGPSConfig() != null && getGPSConfig().IsEnabled()) {
                    // The safety check must pass before location is requested. Only then is the
                    // photo panel opened with the fix.
                    AntiFraudHelper.runSafetyCheck(mCprSetFragment.getActivity(), () -> {
                        takeLocateFirst(this::takePhotoNow);
                    });
                }
                else {
                    takePhotoNow(null);
                }
            }

            private void takePhotoNow(@Nullable LocationEx location) {
                PhotoPanelArgs args = takePhoto_getPhotoPanelArgs();
                // Without a fix, the watermark uses the fragment's address and distance. With a
                // fix, it is built from that location.
                if(location == null) {
                    args.addWaterMark("05", mCprSetFragment.getAddress());//拍照位置
                    args.addWaterMark("DISTANCE", mCprSetFragment.getDistance());
                }
                else {
                    takePhoto_initPhotoPanelArgsWhenHadLocation(args, location);
                }
                PhotoPanelActivity.openPhotoPanel(mCprSetFragment,
                        779,
                        args);
            }

            private PhotoPanelArgs takePhoto_getPhotoPanelArgs() {
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = mCprSetFragment.getWorkStepUniqueID() + node.getNodeGuid();
                photoPanelArgs.Name = item.getItemName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                photoPanelArgs.addWaterMark("03", mCprSetFragment.getCustomerName());//客户名称
                photoPanelArgs.addWaterMark("04", mCprSetFragment.getCustomerNumber());//客户编号
                // The panel gets the item's own list, not the grid copy, so samples and the add
                // cell are never passed to it.
                photoPanelArgs.PhotoList = item.getHadTakedPhotos();
                photoPanelArgs.MaxPhotoTakeCount = item.getTakePhotoOnlyOptions().getImageMaxTakeCount();
                photoPanelArgs.StartMode = 1;
                photoPanelArgs.DefaultStartFrontCamera = item.getTakePhotoOnlyOptions().isDefaultStartFrontCamera();
                return photoPanelArgs;
            }
        }));
        // In AI mode a separate button also starts a new AI shot, so the photo count is hidden to
        // make room for it.
        if (AI_OCR_Manager.isEnableAiOcr4AutoScore() && item.getTakePhotoOnlyOptions().isEnableAI()) {
            cell.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_ai);
            cell.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            cell.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            cell.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAiOcrTakePhotoButtonClick(node, item, false, null);
                }
            }));
        }
    }

    /**
     * Picks the grid adapter. Only face-verification items get the per-photo state label.
     */
    private ListAdapter convertView_InitTakePhotoView_WhenTypeIs4None_getPhotoListAdapter(KpiItemEntity item, List<PhotoPanelEntity> photos) {
        ListAdapter photoListAdapter;
        // With face verification on, each real photo shows its verification state under it.
        // Tapping that label shows the detail. The add cell shows nothing.
        if(item.getTakePhotoOnlyOptions().isNeedSelfFaceBG()){
            photoListAdapter = new GridViewPhotosAdapter(mContext, item, photos) {
                @Override
                protected void getView_InitBottomInfo(TextView txvPhotoCount, PhotoPanelEntity photo) {
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath())) {
                        txvPhotoCount.setVisibility(View.GONE);
                    }
                    else {
                        txvPhotoCount.setVisibility(View.VISIBLE);
                        txvPhotoCount.setText(BaiduFaceVerifyApi.checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateShortMsg(
                                mCprSetFragment.getWorkTemplateID(), photo.getOriginalPath()));
                        txvPhotoCount.setOnClickListener(v -> MessageUtils.showOkMessageBox(mContext,
                                txvPhotoCount.getText(),
                                BaiduFaceVerifyApi.checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateDetail(
                                        mCprSetFragment.getWorkTemplateID(), photo.getOriginalPath())));
                        txvPhotoCount.setTextColor(WatermarkUtils.getTextColor());
                        txvPhotoCount.setBackgroundColor(WatermarkUtils.getBackgroundColor());
                        BaiduFaceVerifyApi.bindPhotoStateView(txvPhotoCount, photo.getOriginalPath());
                    }
                }
            };
        }
        else {
            photoListAdapter = new GridViewPhotosAdapter(mContext, item, photos);
        }
        return photoListAdapter;
    }

    private void convertView_MaLi(BaseAdapterEx3.ViewHolder cell, NLevelTreeView.NLevelTreeNode treeNode, int layoutId)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) treeNode).getKpiEntity();
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(cell.getGridView(android.R.id.list));
        cell.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, layoutId, convertView_MaLi_getItems(kpiEntity)) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull String item) {
                CM01_LesseeCM.setCprCircleButtonHeight(viewHolder.getCheckedTextView(android.R.id.text1));
                viewHolder.getCheckedTextView(android.R.id.text1).setText(item);
                viewHolder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(item));
                // Background level 1 marks the customer's highest value and level 0 the rest, so
                // the drawable must provide both levels.
                viewHolder.getCheckedTextView(android.R.id.text1).getBackground().setLevel(isMaxMaLi(item) ? 1 : 0);
            }

            private boolean isMaxMaLi(String item) {
                if(getOriginaItems() != null && !getOriginaItems().isEmpty()) {
                    // Max-value lookup needs the visit activity. Any other host logs the case and
                    // shows no highlight.
                    if(!(mContext instanceof WorkStepManagerActivity)) {
                        LogEx.e("isMaxMaLi", "检测CPR指标项最高码力将其设置为淡蓝色的功能,理论上只在拜访步骤里开启,但是现在监测到异常情况", mContext.getClass());
                        return false;
                    }
                    String maliStr = MaLiUtils.getMaLiString(kpiEntity.getItemName(), item);
                    return MS170_CustomerDimEntity.SingleVisitCache.getInstance().IsTheMaxMaLi((WorkStepManagerActivity) mContext, maliStr);
                }
                return false;
            }
        });
        // The clean button carries the grid adapter in its tag so its handler can reach the
        // current choices.
        cell.getCheckedTextView(R.id.txvClean).setTag(cell.getGridView(android.R.id.list).getAdapter());
        // Choice items are locked unless the item name is on the white list. The branch then
        // decides whether the button only informs that input was reopened, or also gates the item
        // clicks.
        if(AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem() && AI_OCR_Manager.isNotInDisableMaLiWhiteList(kpiEntity.getItemName())) {
            if(AI_OCR_Manager.isEnableAiOcrNoResultThenEnableUserInput() && mCprSetFragment.getStateManager().getAiOcrCanUserInput(6)) {
                cell.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit_reopen);
                cell.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
                cell.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
                cell.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastEx.show(TextUtils.getString(R.string.p1137));
                    }
                }));
            }
            else {
                cell.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit);
                cell.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
                cell.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
                cell.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastEx.show(TextUtils.getString(R.string.p1134));
                    }
                }));
                // Keep the listener already set, since the wrapper below replaces it and forwards
                // only the items it lets through.
                AdapterView.OnItemClickListener onItemClickListener = cell.getGridView(android.R.id.list).getOnItemClickListener();
                cell.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A choice is let through only if AI item reading is re-enabled and a
                        // prior listener exists. Every other case shows the same refusal toast.
                        String clickedChoice = TextUtils.valueOfNoNull(parent.getAdapter().getItem(position));
                        // 只放行AI已识别出的码力项
                        if (onItemClickListener != null
                            && AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem_ReEnableSuccessItem()) {
                            String aiReadValueStr = TextUtils.valueOfNoNull(
                                    DBHelper.getStringByArgs(
                                        "select CPRItemValue\n" +
                                                "from TS124_AIOCRResultCPR\n" +
                                                "where IsDelete = 0\n" +
                                                "  and WorkRecordID = ?1\n" +
                                                "  and CPRItemName = ?2\n" +
                                                ";",
                                        new String[]{mCprSetFragment.getVisitRecordID(), kpiEntity.getItemName()}));
                            // This is a substring test on the stored value, so a stored "12" also
                            // lets a choice of "1" through.
                            if(aiReadValueStr.contains(clickedChoice)) {
                                onItemClickListener.onItemClick(parent, view, position, id);
                            }
                            else {
                                ToastEx.show(TextUtils.getString(R.string.p1495));
                            }
                        }
                        else {
                            ToastEx.show(TextUtils.getString(R.string.p1495));
                        }
                    }
                }));
            }
        }
    }

    /**
     * Returns the choices to show. All of them show unless hiding is on and a white list exists
     * for this item name. Then only choices on that list remain, in their original order.
     */
    private List<String> convertView_MaLi_getItems(KpiItemEntity item) {
        List<String> selfChoiceItems = item.getChoiceArray();
        //如果开启了AI码力隐藏手动点击功能
        if (!AI_OCR_Manager.isEnableAiOcrAndHideAllMaLiItem()) {
            //默认走老流程,所有码力加入到码力点击选择列表
            return selfChoiceItems;
        }
        //本身是空项则原样返回
        if (selfChoiceItems == null || selfChoiceItems.isEmpty()) {
            return selfChoiceItems;
        }
        //如果码力点击手动白名单配置文件为空,也视为不存在白名单配置
        List<String> noHideMaLiNames = (List) AI_OCR_Manager.getMaLiKpiItemNoHideWhiteListConfig().get(item.getItemName());
        if (noHideMaLiNames == null || noHideMaLiNames.isEmpty()) {
            //不需要隐藏
            return selfChoiceItems;
        }
        // Filter a copy so the item's own choice array keeps every value.
        List<String> newChoiceItems = new ArrayList<String>(selfChoiceItems);
        //如果存在(如果本身码力项里的码力项,不存在于配置文件里,那么就将其删除)
        Iterator<String> iterator = newChoiceItems.iterator();
        while (iterator.hasNext()) {
            if (!noHideMaLiNames.contains(iterator.next())) {
                iterator.remove();
            }
        }
        return newChoiceItems;
    }

}
