package net.fentalio.vsfa.v031v.worktemplate.step.cpr;
import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.framework.widget.NLevelTreeView.NLevelTreeNode;
import net.fentalio.framework.widget.NLevelTreeView.NLevelTreeNodeAdapter;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductPriceTagManager;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductPriceTagNeedSaveData;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockManager_AI;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockNeedSaveData_AI;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportWuLiaoFragment2;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportWuLiaoManager2;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportWuLiaoNeedSaveData2;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_ResultPreview4AutoScoreActivity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_ResultPreview4GroupModeActivity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;

public class CprSetFragmentListAdapter extends NLevelTreeNodeAdapter {
    private final CprSetFragment mCprSetFragment;

    /**
     * Fills the item only when the feature switch is on and the AI result has a count for this
     * item's ID. It then stores that count as both the AI original result and the single input
     * value, and appends "\n<item name>:<count>" to msg. Returns true only when it filled the
     * item, so callers can tell whether anything was filled.
     */
    private boolean onAiOcrFinalSuccessThenFillTheResult_isTeChen(KpiItemEntity kpiEntity, @NonNull AI_OCR_Result aiOcrResult, final StringBuilder msg) {
        if (AI_OCR_Manager.isEnableFillTheTeChenCount()) {
            final Map<String, Double> cprItemIdAndValue = aiOcrResult.getValidCprItemIdAndCountMap();
            if (cprItemIdAndValue.containsKey(kpiEntity.getItemID())) {//如果是特陈
                final Double newValue = cprItemIdAndValue.get(kpiEntity.getItemID());
                kpiEntity.setAiOcrOriginalResult(TextUtils.valueOfNoNull(newValue));
                kpiEntity.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(TextUtils.valueOfNoNull(newValue))));
                msg.append('\n').append(kpiEntity.getItemName()).append(":").append(newValue);
                return true;
            }
        }
        return false;
    }

    //region methods_onAiOcr
    public void onAiOcrFinalSuccess_CheckIsHadError(final AI_OCR_Result aiOcrResult, KpiItemEntity kpiEntity) {
        // User input for this AI type is switched off first. It is switched back on further down
        // only when every photo has errors, so a result with no errors leaves input off.
        mCprSetFragment.getStateManager().setAiOcrCanUserInput(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType(), false);
        if(aiOcrResult.getErrors().isEmpty()){
            refilter();
            return;
        }
        // Starts from the server switch. Any photo without errors turns it off, so input is
        // allowed only when no photo was recognised.
        boolean isShouldEnableUserInput = AI_OCR_Manager.isEnableAiOcrNoResultThenEnableUserInput();
        boolean isHadErrorAiOcrResult = false;
        final String strAiOcrNoResultError = TextUtils.getString(R.string.info_ai_ocr_no_result);
        for (PhotoPanelEntity photo : kpiEntity.getHadTakedPhotos()) {
            final List<String> photoError = aiOcrResult.getErrors(photo.getOriginalPath());
            if(photoError.isEmpty()){
                isShouldEnableUserInput = false;
            } else {
                final String photoErrorStr = android.text.TextUtils.join("\n", photoError.toArray(new String[0]));
                // With this main-server switch on, an error containing the no-result text also
                // keeps input off, even when every photo failed.
                if (CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrAllNoResultThenDisableUserInput")) {//开关开启且照片无识别结果时,不让用户填写
                    if (photoErrorStr.contains(strAiOcrNoResultError)) isShouldEnableUserInput = false;
                }
                photo.setErrorInfo(photoErrorStr);
                isHadErrorAiOcrResult = true;
            }
        }
        // This branch wins over the error toast. When input is re-enabled, the user gets the
        // message box instead of the toast.
        if(isShouldEnableUserInput) {
            mCprSetFragment.getStateManager().setAiOcrCanUserInput(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType(), true);
            LogEx.w("onAiOcrFinalSuccess_CheckIsHadError", kpiEntity.getItemName(), "EnableUserInput", "有照片无法识别", "AiResult=", aiOcrResult);
            final String msgNoAiOcrThenNeedUserInput2 = VSfaI18N.getResText("AppStrNoAiOcrThenNeedUserInput2", TextUtils.getString(R.string.h1289));
            if (VSfaI18N.isNeed2Show(msgNoAiOcrThenNeedUserInput2))
                MessageUtils.showOkMessageBox(mCprSetFragment.getActivity(), TextUtils.getString(R.string.h1096), msgNoAiOcrThenNeedUserInput2);
        } else if (isHadErrorAiOcrResult) {
            LogEx.w("onAiOcrFinalSuccess_CheckIsHadError", kpiEntity.getItemName(), "HadError", "部分或全部照片无法识别", "AiResult=", aiOcrResult);
            final String msgNoAiOcrThenNeedUserInput1 = VSfaI18N.getResText("AppStrNoAiOcrThenNeedUserInput1", TextUtils.getString(R.string.h1294));
            if (VSfaI18N.isNeed2Show(msgNoAiOcrThenNeedUserInput1))
                ToastEx.makeTextAndShowShort(msgNoAiOcrThenNeedUserInput1);

        }
        // Runs on every path, so the list is redrawn with the new values, error texts and input
        // state.
        refilter();
    }

    @NonNull
    private Set<String> onAiOcrFinalSuccess_getNeedFixErrorList(@NonNull AI_OCR_Result aiOcrResult) {
        final Set<String> result = new HashSet<>();
        // The default keyword "翻拍;" applies only to those two dev builds when indoor recapture
        // detection is on. Otherwise the default is null.
        final List<String> fixErrorKeyWordList = CM01_LesseeCM.getListOnlyFromMainServer("哪些AI错误关键字需要禁止用户结束拜访", ((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && AI_OCR_Manager.isEnableAiOcrDetectRecapture4InDoor()) ? "翻拍;" : null);
        if (fixErrorKeyWordList.isEmpty()) return result;
        // Collects the full error texts rather than the keywords. The set keeps one copy of an
        // error text that several photos share. Blank errors and blank keywords are skipped, so a
        // stray separator cannot match every error.
        for(List<String> errors:aiOcrResult.getErrors().values()){
            for (String error : errors) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(error)) continue;
                for (String key : fixErrorKeyWordList) {
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(key)) continue;
                    if (error.contains(key)) result.add(error);
                }
            }
        }
        if (result.size() > 0)
            LogEx.w("onAiOcrFinalSuccess_getNeedFixErrorList", "cm01关键字=", fixErrorKeyWordList, "最终命中的有=", result);
        return result;
    }
    //endregion

    //region methods_onAiOcrTakePhotoButtonClick

    private void onAiOcrTakePhotoButtonClick(final NLevelTreeNode currentClickedTakePhotoButtonNode,final KpiItemEntity kpiEntity,final boolean isOutDoorTakePhoto,final String cprItemNameAsCompareRanges){
        // With forced AI locating on and GPS enabled, it runs the safety check, then gets a
        // location, then re-enters with that location. Otherwise it goes on with a null location
        // and no location watermark.
        if(CM01_LesseeCM.isEnableTakePhotoForceLocateOfAi() && null != getGPSConfig() && getGPSConfig().IsEnabled()) {
            AntiFraudHelper.runSafetyCheck(mCprSetFragment.getActivity(), () -> takeLocateFirst(location -> onAiOcrTakePhotoButtonClick(currentClickedTakePhotoButtonNode, kpiEntity, isOutDoorTakePhoto, cprItemNameAsCompareRanges, location)));
        }else {
            onAiOcrTakePhotoButtonClick(currentClickedTakePhotoButtonNode, kpiEntity, isOutDoorTakePhoto, cprItemNameAsCompareRanges, null);
        }
    }

    private void onAiOcrTakePhotoButtonClick(final NLevelTreeNode currentClickedTakePhotoButtonNode,final KpiItemEntity kpiEntity,final boolean isOutDoorTakePhoto,final String cprItemNameAsCompareRanges,final LocationEx location){
        if(kpiEntity.getTakePhotoOnlyOptions().isEnableAI()) {
            // The state manager is set up only for AI-enabled items. Results go to the configured
            // cross-step list, or else only to the current work step.
            AI_OCR_StateManager.newVisitStateInstance(mContext, mCprSetFragment.getVisitRecordID(), kpiEntity.getTakePhotoOnlyOptions().getAiOcrType())//确定有拍照任务,才初始化一下
                .setNeedFillAiResultWorkStepKeyList(kpiEntity.getTakePhotoOnlyOptions().isEnableAcrossFillAiResult() ? kpiEntity.getAcrossFillAiResultWorkStepKeyList() : Collections.singletonList(mCprSetFragment.getWorkStepUniqueID()));//不跨作业步骤时,结果填到当前作业步骤
        }
        final PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        // The work step ID is prefixed so the same tree node in different work steps gets a
        // different panel ID.
        photoPanelArgs.ID = mCprSetFragment.getWorkStepUniqueID()+currentClickedTakePhotoButtonNode.getNodeGuid();
        photoPanelArgs.Name = kpiEntity.getItemName();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = kpiEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount();//图片最多可以拍摄多少张
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.PhotoList = kpiEntity.getHadTakedPhotos();
        photoPanelArgs.addWaterMark("03", mCprSetFragment.getCustomerName());
        photoPanelArgs.addWaterMark("04", mCprSetFragment.getCustomerNumber());
        photoPanelArgs.addWaterMark("05", mCprSetFragment.getAddress());
        photoPanelArgs.addWaterMark("DISTANCE", mCprSetFragment.getDistance());
        if(null != location) takePhoto_initPhotoPanelArgsWhenHadLocation(photoPanelArgs, location);

        // Group mode starts only when every camera, provider and config condition holds. If any
        // fails, the reason is logged and it falls through to the auto-score preview.
        if(kpiEntity.getTakePhotoOnlyOptions().isEnableShelfGroupMode()) {
            if (BuiltInCameraStartHelper.isCanUseOpenCamera()
                && BaiduCameraStartHelper.isCanUse()
                && 1 == AI_OCR_Manager.getAiOcrProvider()
                && !AI_OCR_Manager.isEnableStartPreUploadAiOcrCamera4AutoScore() //必须使用的是百度非预传AI的模式
                && VSfaConfig.getTakePhotoIsUseBuiltInCamera()
                && VSfaConfig.getTakePhotoIsUseBaiduCamera()
                && VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType())) {
                // Both previews get the same request code 115 and the same OCR arguments, so only
                // the activity differs.
                AI_OCR_ResultPreview4GroupModeActivity.startWithEditMode(mCprSetFragment, photoPanelArgs, isOutDoorTakePhoto, cprItemNameAsCompareRanges, 115, new AI_OCR_Args().setCustomerID(mCprSetFragment.getCustomerID()).setVisitId(mCprSetFragment.getVisitRecordID()).setWorkTemplateID(mCprSetFragment.getWorkTemplateID()).setWorkStepGroupID(mCprSetFragment.getWorkStepGroupID()).setAiOcrType(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType()).setNeedFillCPRItemName(kpiEntity.getTakePhotoOnlyOptions().getAiOcrFillCPRItemName()).setIsZhanShouMode(mCprSetFragment.getMS137_WorkTemplateEntity().isZhanShouMode()).setCPRItemID(kpiEntity.getItemID()).setFkId(mCprSetFragment.getVisitRecordID()).setFkTableKey("MS140_WorkRecord"));
                return;
            }
            LogEx.w("onAiOcrButtonClick", "货架分组=1 但是其它条件不满足 只好继续使用原本的拍摄模式", "UseOpenCamera=", BuiltInCameraStartHelper.isCanUseOpenCamera(), "UseBaiduCamera=", BaiduCameraStartHelper.isCanUse(), "TYPE_1_BAIDU=", (1 == AI_OCR_Manager.getAiOcrProvider()), "NoPreUpload=", !AI_OCR_Manager.isEnableStartPreUploadAiOcrCamera4AutoScore(), "UseBuiltInCamera=", VSfaConfig.getTakePhotoIsUseBuiltInCamera(), "UseBaiduCamera=", VSfaConfig.getTakePhotoIsUseBaiduCamera(), "UseBaiduCameraPhotomosaic=", VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType()));
        }
        AI_OCR_ResultPreview4AutoScoreActivity.startWithEditMode(mCprSetFragment, photoPanelArgs, isOutDoorTakePhoto, cprItemNameAsCompareRanges, 115, new AI_OCR_Args().setCustomerID(mCprSetFragment.getCustomerID()).setVisitId(mCprSetFragment.getVisitRecordID()).setWorkTemplateID(mCprSetFragment.getWorkTemplateID()).setWorkStepGroupID(mCprSetFragment.getWorkStepGroupID()).setAiOcrType(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType()).setNeedFillCPRItemName(kpiEntity.getTakePhotoOnlyOptions().getAiOcrFillCPRItemName()).setIsZhanShouMode(mCprSetFragment.getMS137_WorkTemplateEntity().isZhanShouMode()).setCPRItemID(kpiEntity.getItemID()).setFkId(mCprSetFragment.getVisitRecordID()).setFkTableKey("MS140_WorkRecord"));
    }

    //region AiMsgCallBack
    private boolean onAiOcrTakePhotoButtonClick_FindAiOcrKpiItem(final List<NLevelTreeNode> entities, @NonNull final AI_OCR_Result aiOcrResult) {
        // Depth-first search that stops at the first matching item. Later items with the same AI
        // type and AI enabled never receive this result.
        for (NLevelTreeNode node : entities) {
            // Assumes every tree node is an NLevelTreeNodeEx. Any other node type throws
            // ClassCastException.
            final NLevelTreeNodeEx nodeEx = (NLevelTreeNodeEx)node;
            final KpiItemEntity kpiEntity = nodeEx.getKpiEntity();
            if(null==kpiEntity/*自定义只有是终端节点才可以拍照，才有可能有KPI对象*/){
                if (onAiOcrTakePhotoButtonClick_FindAiOcrKpiItem(node.getOriginalChilds(), aiOcrResult)) return true;
            }
            else{
                if (kpiEntity.getTakePhotoOnlyOptions().isEnableAI() && kpiEntity.getTakePhotoOnlyOptions().getAiOcrType() == aiOcrResult.getAiOcrType()) {
                    if(kpiEntity.getTakePhotoOnlyOptions().isEnableAcrossFillAiResult()) onAiOcrFinalSuccessAndNeedCrossWorkStep(aiOcrResult, kpiEntity);//如果结果填到其它作业步骤中
                    else onAiOcrFinalSuccess(aiOcrResult, kpiEntity);//如果结果填到当前作业步骤中
                    // Duplicate ZaoDianError texts are dropped and first-seen order is kept. For
                    // example, errors [a, b, a] become one box showing "a\nb". No box is shown
                    // when there are none.
                    if(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType() == 14) {//去重后弹框提示ZaoDianError
                        final List<String> zaoDianErrors = new ArrayList<>();
                        for (String msg : aiOcrResult.getErrors("ZaoDianError")) {
                            if(!zaoDianErrors.contains(msg)) zaoDianErrors.add(msg);
                        }
                        if(zaoDianErrors.size() > 0) MessageUtils.showOkMessageBox(mContext, kpiEntity.getItemName(), android.text.TextUtils.join("\n", zaoDianErrors));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new listener is built for each result and fed the result at once, so its DAO and state
     * last only for this call.
     */
    public void onAiOcrTakePhotoButtonClick_onActivityResult(int resultCode, Intent data) {
        new OnAiOcrFinishedListener() {
            private ProductUnitEntity.Dao mProductUnitEntityDao;

            public ProductUnitEntity.Dao getProductUnitEntityDao() {
                if(mProductUnitEntityDao ==null) mProductUnitEntityDao = new ProductUnitEntity.Dao();
                return mProductUnitEntityDao;
            }

            // True as soon as any result key, looked up as a product number, maps to a product
            // whose type key is "05". Unknown product numbers are skipped.
            private boolean isHadOcrWuLiao(AI_OCR_Result aiOcrResult) {
                for (String productID : aiOcrResult.keySet()) {
                    final ProductUnitEntity productEntity = getProductUnitEntityDao().getProductEntityByProductNumber(productID);
                    if (null != productEntity && "05".equals(productEntity.getProductTypeKey())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Nothing happens unless the result is OK, the tree items exist and data is
                // present. The returned photos are stored on the items before the base handling
                // runs, and the list is refreshed last.
                if (resultCode == Activity.RESULT_OK && null != getOriginaItems() && null != data) {
                    final PhotoPanelArgs resultArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    onActivityResult_setPhotos(getOriginaItems(), resultArgs, false);
                    super.onActivityResult(resultCode, data);
                    refresh();
                }
            }

            @Override
            public void onAiOcrFinished(@NonNull AI_OCR_Result aiOcrResult) {
                // Without tree items there is nowhere to fill results, so the whole result is
                // ignored.
                if (null == getOriginaItems()) return;
                onAiOcrTakePhotoButtonClick_FindAiOcrKpiItem(getOriginaItems(), aiOcrResult);
                // The changed flag is true whenever the image UUID differs from the last filled
                // one. This includes the case where no image was filled yet and the new UUID is
                // non-null. When both are null it stays false.
                if (aiOcrResult.getAiOcrType() == 15 && AI_OCR_Manager.isEnableAiOcr4AutoReportStock()) {
                    ReportProductStockNeedSaveData_AI reportProductStockManager = ((ReportProductStockManager_AI) mCprSetFragment.getStateManager(ReportProductStockManager_AI.class)).getNeedSaveData();
                    if (reportProductStockManager != null) {
                        reportProductStockManager.isAiPhotoHadChanged = !Objects.equals(reportProductStockManager.LastFilledAiOcrImageUUID, aiOcrResult.getImageUUID());
                    }
                } else if ((aiOcrResult.getAiOcrType() == 17 && AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTag())
                        || (aiOcrResult.getAiOcrType() == 2 && AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTagFrom2Order())) {
                    ReportProductPriceTagNeedSaveData reportProductPriceTagManager = ((ReportProductPriceTagManager) mCprSetFragment.getStateManager(ReportProductPriceTagManager.class)).getNeedSaveData();
                    if (reportProductPriceTagManager != null) {
                        reportProductPriceTagManager.isAiPhotoHadChanged = !Objects.equals(reportProductPriceTagManager.LastFilledAiOcrImageUUID, aiOcrResult.getImageUUID());
                    }
                    // Material data is checked only on the price-tag path. The notice is sent only
                    // when that manager has data to save. It also requires the host activity to be
                    // a WorkStepManagerActivity.
                    if (isHadOcrWuLiao(aiOcrResult)) {
                        ReportWuLiaoNeedSaveData2 reportWuLiaoManager = ((ReportWuLiaoManager2) mCprSetFragment.getStateManager(ReportWuLiaoManager2.class)).getNeedSaveData();
                        if (reportWuLiaoManager != null) {
                            reportWuLiaoManager.isAiPhotoHadChanged = !Objects.equals(reportWuLiaoManager.LastFilledAiOcrImageUUID, aiOcrResult.getImageUUID());
                            ((WorkStepManagerActivity) mCprSetFragment.getActivity()).changeNotice(ReportWuLiaoFragment2.class);
                        }
                    }
                }
            }
        }.onActivityResult(resultCode, data);
    }
    //endregion
    //endregion
}
