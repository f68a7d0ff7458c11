package net.fentalio.vsfa.v031v.worktemplate.step.cpr;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.UriUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.HashBidiMap;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.FaceHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduFaceVerifyApi;
import net.fentalio.vsfa.v121v.ai.xuantong.XuanTongFakeImageDetectorApi;

public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter
{
    private final CprSetFragment mCprSetFragment;
    private boolean isHadBug2PickPhoto;
    private String mLastClickedPickPhotoNodeGuid;

    /**
     * Top-level nodes have no parent, so their siblings are the adapter's original root items.
     */
    @NonNull
    private List<NLevelTreeView.NLevelTreeNode> getNodeSiblings(NLevelTreeView.NLevelTreeNode treeNode)
    {
        NLevelTreeView.NLevelTreeNode parentNode = treeNode.getParentNode();
        if(parentNode != null)
        {
            return parentNode.getOriginalChilds();
        }
        else
        {
            return getOriginaItems();
        }
    }


    /**
     * Every sibling with a KPI entity is added, including treeNode itself. Nodes without one are
     * skipped. A later sibling with the same item ID overwrites an earlier one. Both maps are
     * keyed by item ID.
     */
    private void getNodeSiblingsAsKpiIdAndNameOrEntityMap(NLevelTreeView.NLevelTreeNode treeNode, HashBidiMap<String, String> kpiNameWithKpiIDMap, Map<String, KpiItemEntity> kpiIdAndEntityMap)
    {
        for (NLevelTreeView.NLevelTreeNode node : getNodeSiblings(treeNode))
        {
            KpiItemEntity entity = ((NLevelTreeNodeEx)node).getKpiEntity();
            if (entity == null)
            {
                continue;
            }
            kpiIdAndEntityMap.put(entity.getItemID(), entity);
            kpiNameWithKpiIDMap.put(entity.getItemID(), entity.getItemName());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rs;
        // A recycled convertView is reused as is. Only a null one inflates the layout for this
        // position's widget type.
        if (convertView == null)
        {
            rs = mInflater.inflate(getItemControlLayoutResourceId(position),
                    parent,
                    false);
        }
        else
        {
            rs = convertView;
        }
        getView(position, rs, parent,(NLevelTreeView.NLevelTreeNode) getItem(position));
        return rs;
    }

    @Override
    public int getViewTypeCount()
    {
        return CprWidgetType.getItemViewTypeCount();
    }

    /**
     * Object nodes are true if any descendant has input, and false when they have no children.
     * Every other type defers to the leaf check.
     */
    private boolean isAnyNodeHadInputValue(NLevelTreeNodeEx node)
    {
        if (getItemWidgetType(node) == CprWidgetType.Object)
        {
            for (NLevelTreeView.NLevelTreeNode childNode : node.getOriginalChilds())
            {
                if (isAnyNodeHadInputValue((NLevelTreeNodeEx) childNode))
                    return true;
            }
            return false;
        }
        else
        {
            return findObjectTreeNodeIsHadInputValue_LeafNode(node);
        }
    }

    public void kpiState_RestoreAll()
    {
        final CprSetManager kpiStateManager = mCprSetFragment.getStateManager();
        kpiState_RestoreAll(getOriginaItems(), kpiStateManager);
        // Runs only after every leaf has been restored, so it sees the restored values.
        mCprSetFragment.refreshMaLiInfo();
    }
    /**
     * Only leaves (nodes with no original children) carry state. Parent nodes are just descended
     * into.
     */
    private void kpiState_RestoreAll(List<NLevelTreeView.NLevelTreeNode> nodes, CprSetManager kpiStateManager)
    {
        for(NLevelTreeView.NLevelTreeNode node:nodes)
        {
            if(node.getOriginalChilds().size() == 0) {
                kpiStateManager.kpiState_Restore(mCprSetFragment.getVisitRecordID(), mCprSetFragment.getWorkStepUniqueID(), node);
            } else {
                kpiState_RestoreAll(node.getOriginalChilds(), kpiStateManager);
            }
        }
    }
    private void kpiState_StoreAll()
    {
        CprSetManager kpiStateManager = mCprSetFragment.getStateManager();
        kpiState_StoreAll(getOriginaItems(), kpiStateManager);
        // The walk only queues state. The single commit here writes all leaves at once.
        kpiStateManager.commit();
    }
    private void kpiState_StoreAll(List<NLevelTreeView.NLevelTreeNode> nodes, CprSetManager kpiStateManager)
    {
        for(NLevelTreeView.NLevelTreeNode node:nodes)
        {
            if(node.getOriginalChilds().size() == 0) {
                kpiStateManager.kpiState_StoreAndNoCommit(mCprSetFragment.getWorkStepUniqueID(), node);
            } else {
                kpiState_StoreAll(node.getOriginalChilds(), kpiStateManager);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Non-OK results are dropped for every request code before the switch runs.
        if(resultCode != Activity.RESULT_OK) return;
        switch (requestCode)
        {
            case 779:{
                final PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                // Nothing is refreshed when the panel returned no photos. doCheckFace is true
                // here, so face rules apply to camera photos.
                if(photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty() || getOriginaItems() == null) return;
                if(!onActivityResult_setPhotos(getOriginaItems(), photoPanelArgs, true)) return;
                refresh();
            }
            break;
            case 3115:
            {
                final PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if(photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty()) return;
                // Only the first photo is checked and used as the door photo.
                if(!FileUtils.exists(photoPanelArgs.PhotoList.get(0).getOriginalPath())){
                    LogEx.w(this.getClass().getSimpleName(), "拍照门头照异常,文件居然不存在!");
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1427));
                    return;
                }
                final PhotoPanelEntity entity = photoPanelArgs.PhotoList.get(0);
                // The door photo entity is built and set only after the fake-photo check passes,
                // or when the check is disabled. On error a message is shown and nothing is
                // stored.
                onActivityResult_CheckIsFakeDoorPhoto(entity, ()->{
                    TS05_BLLPicEntity takedDoorPhotoEntity = new TS05_BLLPicEntity();
                    takedDoorPhotoEntity.setTID(RandomUtils.getRrandomUUID());
                    takedDoorPhotoEntity.setIsDelete("0");
                    takedDoorPhotoEntity.setPhotocURL(entity.getOriginalPath());
                    takedDoorPhotoEntity.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    takedDoorPhotoEntity.setPhotoType("04");
                    ((WorkStepManagerActivity)mCprSetFragment.getActivity()).setTakedDoorPhotoEntity(takedDoorPhotoEntity);
                    refresh();
                });
            }
            break;
            case 778:
            {
                onActivityResult_onPickPhoto(resultCode, data);
            }
            break;
            case 115:
            {
                onAiOcrTakePhotoButtonClick_onActivityResult(resultCode, data);
            }
            break;
        }
    }

    private void onActivityResult_CheckIsFakeDoorPhoto(PhotoPanelEntity entity, Runnable onNext) {
        if(!CM01_LesseeCM.isEnableCheckIsFakeDoorPhoto()) {
            onNext.run();
            return;
        }
        XuanTongFakeImageDetectorApi.requestOnlineWithUI(mContext, entity.getOriginalPath(), new RunnableOkOrError<Void, Exception>() {
            @Override
            public void onError(@NonNull Exception error) {
                LogEx.w(getClass().getSimpleName(), "图片翻拍检测失败", error);
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.info_check_error), error.getMessage());
            }

            @Override
            public void onOK(@Nullable Void result) {
                LogEx.w(getClass().getSimpleName(), "图片翻拍检测通过");
                onNext.run();
            }
        });
    }

    private void onActivityResult_onPickPhoto(int resultCode, final Intent data)
    {
        if(resultCode != Activity.RESULT_OK || data == null) return;
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1304)) {
            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                try {
                    List<PhotoPanelEntity> newPhotoList = new ArrayList<>();
                    // A single pick arrives as getData(), a multi-pick as ClipData. False means
                    // the dialog task ends without refresh.
                    if(data.getData() != null) {
                        onActivityResult_onPickPhoto_Uri2LocalFile(newPhotoList, data.getData());
                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData == null || clipData.getItemCount() <= 0) return false;
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            onActivityResult_onPickPhoto_Uri2LocalFile(newPhotoList, clipData.getItemAt(i).getUri());
                        }
                    }
                    if(newPhotoList.isEmpty()) return false;
                    if(onActivityResult_onPickPhoto_addPhotos(getOriginaItems(), newPhotoList)) return true;
                }catch (Throwable ex){
                    isHadBug2PickPhoto = true;
                    ToastEx.show("从相册选择照片出现未知异常:"+ex.getMessage());
                    LogEx.e(getClass().getSimpleName(),ex);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                // The result may be null, so it is compared explicitly before refresh.
                if(result != null && result) refresh();
            }
        }.execute();
    }

    private void onActivityResult_onPickPhoto_Uri2LocalFile(List<PhotoPanelEntity> newPhotoList, Uri uri)
    {
        // The provider content is first copied to a local file so it can be resized from a plain
        // path.
        File newSaveFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
        UriUtils.copyProviderFile2NewPath(mCprSetFragment.requireContext(), uri, newSaveFile);

        final String newCookingPath = onActivityResult_onPickPhoto_cookingImage(newSaveFile.getAbsolutePath());
        // A failed image is skipped and flagged. The remaining URIs are still processed.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(newCookingPath))
        {
            isHadBug2PickPhoto = true;
            return;
        }
        PhotoPanelEntity temp = new PhotoPanelEntity();
        temp.setOriginalPath(newCookingPath);
        temp.setPhotoDate(VSfaInnerClock.getCurrentDateTime4DB());
        newPhotoList.add(temp);
    }

    private boolean onActivityResult_onPickPhoto_addPhotos(List<NLevelTreeView.NLevelTreeNode> nodes, List<PhotoPanelEntity> photoPanelEntityList)
    {
        if(nodes == null || nodes.isEmpty()) return false;
        // The stored GUID is the work step unique ID plus the node GUID. A pick started from
        // another step fails this prefix check and is ignored.
        if(!TextUtils.valueOfNoNull(mLastClickedPickPhotoNodeGuid).startsWith(mCprSetFragment.getWorkStepUniqueID()))
            return false;
        for (NLevelTreeView.NLevelTreeNode treeNode : nodes)
        {//设置照片
            final NLevelTreeNodeEx node = (NLevelTreeNodeEx) treeNode;
            KpiItemEntity kpiItemEntity = node.getKpiEntity();
            // Nodes without a KPI entity are only groups. Their children are searched, and the
            // first match ends the whole walk.
            if(kpiItemEntity == null) {
                if (onActivityResult_onPickPhoto_addPhotos(node.getOriginalChilds(), photoPanelEntityList))
                    return true;
                continue;
            }
            if(TextUtils.valueOfNoNull(mLastClickedPickPhotoNodeGuid).equals(mCprSetFragment.getWorkStepUniqueID() + node.getNodeGuid()))
            {
                kpiItemEntity.getHadTakedPhotos().addAll(photoPanelEntityList);
                // Photos are appended, then capped at the maximum, keeping the oldest. Example:
                // max 3, 2 existing plus 4 picked gives 6, trimmed to the first 3, so every new
                // pick after the first is dropped.
                if(kpiItemEntity.getHadTakedPhotos().size() >= kpiItemEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount())
                {
                    kpiItemEntity.setHadTakedPhotos(kpiItemEntity.getHadTakedPhotos().subList(0, kpiItemEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount()));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 拍照后对图片进行压缩和处理
     *
     * @param newPhotoPath 图片路径
     * @return 最终返回的路径
     */
    private String onActivityResult_onPickPhoto_cookingImage(String newPhotoPath)
    {
        // Every failure path flags isHadBug2PickPhoto and returns null. The caller treats null as
        // a skip.
        if (!FileUtils.exists(newPhotoPath))
        {
            isHadBug2PickPhoto = true;
            LogEx.w(this.getClass().getSimpleName(), "文件居然不存在?", newPhotoPath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1332));
            return null;
        }

        // The image is scaled down to the configured maximum size, then saved again as a new file
        // at the configured quality.
        Bitmap cookedBitmap = ImageUtils.getResizedImage(newPhotoPath, VSfaConfig.getImageMaxSize());

        if (cookedBitmap == null)
        {
            isHadBug2PickPhoto = true;
            LogEx.w(this.getClass().getSimpleName(), "拍照处理失败", newPhotoPath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1291));
            return null;
        }


        String newNewPath = ImageUtils.saveBitmapToSd(cookedBitmap, VSfaConfig.getImageQuantity(), VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getAbsolutePath());
        // The bitmap is recycled right after saving, whether or not the save succeeded.
        ImageUtils.recycleQuietly(cookedBitmap);

        if (TextUtils.isEmptyOrOnlyWhiteSpace(newNewPath))
        {
            isHadBug2PickPhoto = true;
            LogEx.e(this.getClass().getName(), "saveBitmapToSd失败！返回的新路径为空！", newPhotoPath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1080));
            return null;
        } else {
            return newNewPath;
        }
    }

    private boolean onActivityResult_setPhotos(List<NLevelTreeView.NLevelTreeNode> nodes, PhotoPanelArgs photoPanelArgs, boolean doCheckFace)
    {
        // Same ID scheme as picking: step unique ID plus node GUID. Results from other steps are
        // rejected here.
        if(!TextUtils.valueOfNoNull(photoPanelArgs.ID).startsWith(mCprSetFragment.getWorkStepUniqueID()))
            return false;
        for (NLevelTreeView.NLevelTreeNode treeNode : nodes)
        {//设置照片
            final NLevelTreeNodeEx node = (NLevelTreeNodeEx) treeNode;
            KpiItemEntity kpiItemEntity = node.getKpiEntity();
            if(kpiItemEntity == null) {
                if (onActivityResult_setPhotos(node.getOriginalChilds(), photoPanelArgs, doCheckFace))
                    return true;
                continue;
            }
            if(TextUtils.valueOfNoNull(photoPanelArgs.ID).equals(mCprSetFragment.getWorkStepUniqueID()+node.getNodeGuid()))
            {
                // The checks are ordered, and only the first matching option applies. The method
                // returns true at once in every branch, so the caller refreshes before any
                // asynchronous callback has stored the photos.
                if(doCheckFace && kpiItemEntity.getTakePhotoOnlyOptions().isNeedSelfFaceBG())
                {//自拍2
                    // Photos are stored immediately. The comparison runs in the background and
                    // does not gate them.
                    kpiItemEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                    new BaiduFaceVerifyApi(mCprSetFragment.requireContext()).checkIsNewPhotoSameAsIDCardSCOnlineInBg(photoPanelArgs.PhotoList.get(0).getOriginalPath(),mCprSetFragment.getWorkTemplateID());
                }
                else if(doCheckFace && kpiItemEntity.getTakePhotoOnlyOptions().isNeedSelfFace())
                {//自拍
                    // Photos are stored only inside the callback, followed by refilter.
                    new BaiduFaceVerifyApi(mCprSetFragment.requireContext()).checkIsNewPhotoSameAsIDCardSCOnline(photoPanelArgs.PhotoList.get(0).getOriginalPath(), score ->
                    {
                        // The score is recorded only when the host is a WorkStepManagerActivity.
                        if(mCprSetFragment.requireActivity() instanceof WorkStepManagerActivity) {
                            ((WorkStepManagerActivity)mCprSetFragment.requireActivity()).setSelftVisitScore(Utils.obj2int(score));
                        }
                        kpiItemEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                        refilter();
                    });
                }
                else if(doCheckFace && kpiItemEntity.getTakePhotoOnlyOptions().isNeedFace())
                {//需要人脸
                    // Photos are stored only when a face is found. Otherwise a message is shown
                    // and the KPI keeps its previous photos.
                    FaceHelper.checkIsHadAnyFaceAsync(()->{
                        kpiItemEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                        refilter();
                    }, ()-> {
                        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1115), VSfaI18N.getResText("CprItemNeedFaceAndNoFaceTip", TextUtils.getString(R.string.h1213)));
                    }, PhotoPanelEntity::getOriginalPath4save, photoPanelArgs.PhotoList);
                }
                else
                {//不需要验证
                    kpiItemEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                }
                return true;
            }
        }
        return false;
    }

    public void onAiOcrFinalSuccess(AI_OCR_Result ocrResult, KpiItemEntity kpiItemEntity) {
        LogEx.d(this.getClass().getSimpleName(), "onAiOcrFinalSuccess", "KpiName=", kpiItemEntity.getItemName());
        // Errors are recorded before the results are filled in.
        onAiOcrFinalSuccess_CheckIsHadError(ocrResult, kpiItemEntity);
        onAiOcrFinalSuccessThenFillTheResult();
    }

    public void onAiOcrFinalSuccessAndNeedCrossWorkStep(AI_OCR_Result ocrResult, KpiItemEntity kpiItemEntity) {
        LogEx.d(this.getClass().getSimpleName(), "onAiOcrFinalSuccessAndNeedCrossWorkStep", "KpiName=", kpiItemEntity.getItemName());
        StringBuilder info = new StringBuilder();
        // Each non-zero count adds a segment, separated by one space. Example: 3 barcodes, 0
        // facings and 2 scenes gives "条码3个 <scene label>2个", which is then prefixed with the AI
        // info text. If all counts are zero, no toast is shown.
        if (ocrResult.getTotalMaLiCount() > 0) {
            info.append(info.length() > 0 ? " " : "");
            info.append("条码");
            info.append(ocrResult.getTotalMaLiCount());
            info.append('个');
        }
        if (ocrResult.getTotalPaiMianCount() > 0) {
            info.append(info.length() > 0 ? " " : "");
            info.append("排面");
            info.append(ocrResult.getTotalPaiMianCount());
            info.append('个');
        }
        if (ocrResult.getTotalChangJingCount() > 0) {
            info.append(info.length() > 0 ? " " : "");
            info.append(TextUtils.getString(R.string.label_scene));
            info.append(ocrResult.getTotalChangJingCount());
            info.append('个');
        }
        if (info.length() > 0) {
            ToastEx.makeTextAndShowShort(info.insert(0, TextUtils.getString(R.string.info_ai_ocr_info)).toString());
        }

        onAiOcrFinalSuccess_CheckIsHadError(ocrResult, kpiItemEntity);

        // Each target step in the cross-fill list receives the shared display text as its error
        // list for this OCR type. These are queued without commit.
        for(String acrossFillAiResultWorkStepKeyList : kpiItemEntity.getAcrossFillAiResultWorkStepKeyList()) {
            ((CprSetManager)mCprSetFragment.getStateManager()).setErrorList4AiNoCommit(acrossFillAiResultWorkStepKeyList, ocrResult.getAiOcrType(), Collections.singletonList(KpiItemEntity.getAcrossFillAiResultWorkStepDisplayInfoText()));
        }
        // This step's own list is passed as null instead of an empty list when there are no
        // errors.
        Set<String> errors = onAiOcrFinalSuccess_getNeedFixErrorList(ocrResult);
        ((CprSetManager)mCprSetFragment.getStateManager()).setErrorList4AiNoCommit(mCprSetFragment.getWorkStepUniqueID(), ocrResult.getAiOcrType(),
                errors.isEmpty()?null:new ArrayList<>(errors));

        // One commit writes both the cross-step entries and this step's entry.
        mCprSetFragment.getStateManager().commit();
    }
}
